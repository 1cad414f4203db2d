#!/usr/bin/env bash
# Runs the PC stand-in (stubs/PcStandIn.java) in a network namespace of the project's own, at
# 10.78.91.2, joined to this machine (10.78.91.1) by a veth pair. Needs root.
#   stubs/pc.sh start [APK VERSION_CODE]   (re)starts it; its link goes to target/pc/link, its log to target/pc/log
#   stubs/pc.sh stop                       stops it and removes the namespace and the veth pair
set -u
cd "$(dirname "$0")/.."
namespace=tabletbridge-pc
dir=target/pc
stop() {
    [ -f "$dir/pid" ] && kill "$(cat "$dir/pid")" 2>/dev/null
    ip netns pids "$namespace" 2>/dev/null | xargs -r kill 2>/dev/null
    ip netns del "$namespace" 2>/dev/null
    ip link del tbpc-host 2>/dev/null
    rm -f "$dir/pid" "$dir/link"
    return 0
}
case "${1:-}" in
start)
    stop
    set -e
    mkdir -p "$dir"
    ip netns add "$namespace"
    ip link add tbpc-host type veth peer name tbpc
    ip link set tbpc netns "$namespace"
    ip addr add 10.78.91.1/24 dev tbpc-host
    ip link set tbpc-host up
    ip netns exec "$namespace" ip addr add 10.78.91.2/24 dev tbpc
    ip netns exec "$namespace" ip link set tbpc up
    ip netns exec "$namespace" ip link set lo up
    ip netns exec "$namespace" java -Djava.awt.headless=true stubs/PcStandIn.java 10.78.91.2 "$dir" "${@:2}" >"$dir/log" 2>&1 &
    echo $! >"$dir/pid"
    for _ in $(seq 120); do
        [ -f "$dir/link" ] && { cat "$dir/link"; echo; exit 0; }
        sleep 0.5
    done
    cat "$dir/log"
    echo "the PC stand-in did not start" >&2
    exit 1
    ;;
stop) stop ;;
*) echo "usage: stubs/pc.sh start [APK VERSION_CODE] | stop" >&2; exit 2 ;;
esac
