#!/usr/bin/env bash
# Stand-in for the unit's network: the server waits for an Ethernet link named ethN whose ethtool speed
# starts with 10. This makes a network namespace (name in $UNIT_NETNS, default "unit") with a veth pair
# whose inside end is eth0 (10.77.0.2/24; a veth reports 10000Mb/s), brings up lo and eth0 (IPv6 off; the
# outside end stays down, so nothing leaves the namespace), runs the given command inside it and removes the
# namespace and the pair when the command ends. The unit's OS has the classic ifconfig (the router reads the
# MAC address from its fifth field): an ifconfig that runs busybox's comes first on the command's PATH.
# Needs root, iproute2 and busybox.
# Other commands (the client stand-in) join it with: ip netns exec unit COMMAND
# Usage: stubs/run-in-netns.sh COMMAND [ARG ...]
set -euo pipefail
ns="${UNIT_NETNS:-unit}"
outside="${ns}-veth"
[ $# -gt 0 ] || { echo "usage: $0 COMMAND [ARG ...]" >&2; exit 2; }
bin="$(mktemp -d)"

cleanup() {
  ip link delete "$outside" 2>/dev/null || true
  ip netns delete "$ns" 2>/dev/null || true
}
trap 'cleanup; rm -rf "$bin"' EXIT INT TERM
cleanup

ip netns add "$ns"
ip link add "$outside" type veth peer name eth0 netns "$ns"
ip netns exec "$ns" sysctl -qw net.ipv6.conf.all.disable_ipv6=1
ip -n "$ns" link set lo up
ip -n "$ns" addr add 10.77.0.2/24 dev eth0
ip -n "$ns" link set eth0 up
printf '#!/bin/sh\nexec busybox ifconfig "$@"\n' > "$bin/ifconfig"
chmod +x "$bin/ifconfig"
PATH="$bin:$PATH" ip netns exec "$ns" "$@"
