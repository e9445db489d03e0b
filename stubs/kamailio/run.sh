#!/bin/bash
# Stand-in for the PBX: starts/stops kamailio on 127.0.0.1:5060/udp. Usage: run.sh start|stop
here=$(cd "$(dirname "$0")" && pwd)
work=/tmp/kamailio-stub
pid=$work/kamailio.pid

running() {
    [ -f "$pid" ] && kill -0 "$(cat "$pid")" 2>/dev/null
}

case "$1" in
start)
    if running; then
        echo "kamailio already running (pid $(cat "$pid"))"
        exit 0
    fi
    if ss -Hlun 'sport = :5060' | grep -q 127.0.0.1; then
        echo "127.0.0.1:5060 is already in use, taking it as the running kamailio"
        exit 0
    fi
    mkdir -p "$work"
    kamailio -f "$here/kamailio.cfg" -A "DBURL=\"text://$here/db\"" \
        -P "$pid" -w "$work" -Y "$work" -DD -E </dev/null >"$work/kamailio.log" 2>&1 &
    for i in $(seq 50); do
        if ss -Hlun 'sport = :5060' | grep -q 127.0.0.1 && running; then
            echo "kamailio started (pid $(cat "$pid"), log $work/kamailio.log)"
            exit 0
        fi
        sleep 0.1
    done
    echo "kamailio did not start, see $work/kamailio.log" >&2
    exit 1
    ;;
stop)
    if ! running; then
        echo "kamailio not running"
        rm -f "$pid"
        exit 0
    fi
    p=$(cat "$pid")
    kill "$p"
    for i in $(seq 50); do
        kill -0 "$p" 2>/dev/null || break
        sleep 0.1
    done
    rm -f "$pid"
    echo "kamailio stopped"
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
