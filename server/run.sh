#!/usr/bin/env bash
# Runs OpenAM 14.8.3 with this project's modules (VoiceOTP, WS-Federation REST API) in Tomcat 9,
# and the AWS Pinpoint SMS Voice stub that the OpenAM JVM's AWS SDK is pointed at.
#   server/run.sh up    build, start, configure OpenAM on first start, register VoiceOTP
#   server/run.sh down  stop OpenAM and the stub
#   server/run.sh test  up, the integration tests in server/src/test, then down
# Settings: OPENAM_ADMIN_PASSWORD (amadmin's password, default Passw0rd-amadmin),
# PINPOINT_STUB_PORT (default 18443). OpenAM answers at http://openam.example.test:8080/openam.
# Everything it writes stays in server/work/.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(cd .. && pwd)
WORK=$PWD/work
HOST=openam.example.test
URL=http://$HOST:8080/openam
ADMIN_PWD=${OPENAM_ADMIN_PASSWORD:-Passw0rd-amadmin}
STUB_PORT=${PINPOINT_STUB_PORT:-18443}
CONFIG=$WORK/openam
SSOADM=$WORK/ssoadmintools
export JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}

log() { echo "[run.sh] $*"; }

wait_for() { # URL, seconds
    for _ in $(seq 1 "$2"); do
        code=$(curl -s -o /dev/null -w '%{http_code}' "$1" || true)
        case "$code" in 200|302) return 0;; esac
        sleep 1
    done
    log "no answer from $1"; return 1
}

start_server() {
    log "starting Tomcat"
    nohup mvn -B cargo:run > "$WORK/cargo.log" 2>&1 &
    echo $! > "$WORK/cargo.pid"
    wait_for "$URL/isAlive.jsp" 600
}

stop_server() {
    if [ -f "$WORK/cargo.pid" ]; then
        log "stopping Tomcat"
        mvn -B -q cargo:stop > /dev/null 2>&1 || true
        kill "$(cat "$WORK/cargo.pid")" 2> /dev/null || true
        rm -f "$WORK/cargo.pid"
    fi
    pkill -f "catalina.base=$PWD/target/tomcat" 2> /dev/null && sleep 5 || true
    pkill -9 -f "catalina.base=$PWD/target/tomcat" 2> /dev/null || true
}

ssoadm() {
    JAVA_OPTS="--add-exports java.base/sun.security.x509=ALL-UNNAMED" \
        "$SSOADM/openam/bin/ssoadm" "$@" -u amadmin -f "$WORK/pwd.txt"
}

configure() {
    log "configuring OpenAM"
    curl -sf -X POST "$URL/config/configurator" \
        --data-urlencode "SERVER_URL=http://$HOST:8080" \
        --data-urlencode "DEPLOYMENT_URI=/openam" \
        --data-urlencode "BASE_DIR=$CONFIG" \
        --data-urlencode "locale=en_US" \
        --data-urlencode "PLATFORM_LOCALE=en_US" \
        --data-urlencode "AM_ENC_KEY=$(head -c 24 /dev/urandom | base64)" \
        --data-urlencode "ADMIN_PWD=$ADMIN_PWD" \
        --data-urlencode "ADMIN_CONFIRM_PWD=$ADMIN_PWD" \
        --data-urlencode "AMLDAPUSERPASSWD=$ADMIN_PWD-agent" \
        --data-urlencode "AMLDAPUSERPASSWD_CONFIRM=$ADMIN_PWD-agent" \
        --data-urlencode "COOKIE_DOMAIN=.example.test" \
        --data-urlencode "acceptLicense=true" \
        --data-urlencode "DATA_STORE=embedded" \
        --data-urlencode "DIRECTORY_SSL=SIMPLE" \
        --data-urlencode "DIRECTORY_SERVER=$HOST" \
        --data-urlencode "DIRECTORY_PORT=50389" \
        --data-urlencode "DIRECTORY_ADMIN_PORT=4444" \
        --data-urlencode "DIRECTORY_JMX_PORT=1689" \
        --data-urlencode "ROOT_SUFFIX=dc=openam,dc=forgerock,dc=org" \
        --data-urlencode "DS_DIRMGRDN=cn=Directory Manager" \
        --data-urlencode "DS_DIRMGRPASSWD=$ADMIN_PWD" > "$WORK/configurator.log"
    wait_for "$URL/isAlive.jsp" 120

    log "registering the VoiceOTP module"
    printf '%s' "$ADMIN_PWD" > "$WORK/pwd.txt"
    chmod 400 "$WORK/pwd.txt"
    (cd "$SSOADM" && ./setup -p "$CONFIG" -d "$WORK/ssoadm-debug" -l "$WORK/ssoadm-log" --acceptLicense > /dev/null)
    ssoadm create-svc --xmlfile "$ROOT/002_voice/src/main/resources/amAuthVoiceOTP.xml"
    ssoadm register-auth-module --authmodule jp.co.obnodex.openam.authentication.modules.voice.VoiceOTP
    stop_server
    loopback_only
    start_server
}

loopback_only() { # The embedded directory listens on all addresses: keep it on loopback, without JMX.
    if [ -f "$CONFIG/opends/config/config.ldif" ]; then
        sed -i -e 's/^ds-cfg-listen-address: .*/ds-cfg-listen-address: 127.0.0.1/' \
            -e '/^dn: cn=JMX Connection Handler,cn=Connection Handlers,cn=config$/,/^$/ s/^ds-cfg-enabled: [Tt][Rr][Uu][Ee]$/ds-cfg-enabled: false/' \
            "$CONFIG/opends/config/config.ldif"
    fi
}

up() {
    mkdir -p "$WORK"
    grep -q " $HOST\$" /etc/hosts || echo "127.0.0.1 $HOST" >> /etc/hosts
    log "building"
    (cd "$ROOT" && mvn -B -q install -DskipTests)
    mvn -B -q package -DskipTests
    if ! [ -f "$WORK/pinpoint.pid" ] || ! kill -0 "$(cat "$WORK/pinpoint.pid")" 2> /dev/null; then
        log "starting the Pinpoint SMS Voice stub on port $STUB_PORT"
        nohup java -cp "$ROOT/stubs/target/classes" stubs.PinpointVoiceStub "$STUB_PORT" "$WORK/regions.xml" \
            > "$WORK/pinpoint.log" 2>&1 &
        echo $! > "$WORK/pinpoint.pid"
    fi
    if curl -sf -o /dev/null "$URL/isAlive.jsp"; then
        log "already running"
    else
        loopback_only
        start_server
    fi
    if ! [ -f "$CONFIG/boot.json" ]; then
        configure
    fi
    for _ in $(seq 1 120); do
        if curl -sf -X POST -H "X-OpenAM-Username: amadmin" -H "X-OpenAM-Password: $ADMIN_PWD" \
                -H "Content-Type: application/json" -d '{}' "$URL/json/authenticate" | grep -q tokenId; then
            log "OpenAM is up at $URL"
            return 0
        fi
        sleep 2
    done
    log "amadmin cannot log in"; return 1
}

down() {
    stop_server
    if [ -f "$WORK/pinpoint.pid" ]; then
        kill "$(cat "$WORK/pinpoint.pid")" 2> /dev/null || true
        rm -f "$WORK/pinpoint.pid"
    fi
    log "stopped"
}

case "${1:-}" in
    up) up ;;
    down) down ;;
    test) trap down EXIT; up; mvn -B test -Dpinpoint.port="$STUB_PORT" ;;
    *) echo "usage: $0 up|down|test" >&2; exit 2 ;;
esac
