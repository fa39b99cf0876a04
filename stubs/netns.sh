#!/bin/sh
# Network for the stand-in printer (a device, stubs/printer): network namespace "printer" joined to this host by the
# veth pair prn0 (host side, 10.231.7.1/24) - prn1 (inside, 10.231.7.2/24). It gives this host a site-local address
# and the stand-in a host of its own. Needs root.
#   netns.sh up            create both (does nothing when they are there)
#   netns.sh down          remove both
#   netns.sh run <cmd...>  run a command inside the namespace
set -e
case "$1" in
  up)
    ip netns list | grep -qw printer || ip netns add printer
    if ! ip link show prn0 >/dev/null 2>&1; then
      ip link add prn0 type veth peer name prn1
      ip link set prn1 netns printer
      ip addr add 10.231.7.1/24 dev prn0
      ip link set prn0 up
      ip netns exec printer ip addr add 10.231.7.2/24 dev prn1
      ip netns exec printer ip link set prn1 up
      ip netns exec printer ip link set lo up
    fi
    ;;
  down)
    ip netns del printer 2>/dev/null || true
    ip link del prn0 2>/dev/null || true
    ;;
  run)
    shift
    exec ip netns exec printer "$@"
    ;;
  *)
    echo "usage: $0 up|down|run <command...>" >&2
    exit 2
    ;;
esac
