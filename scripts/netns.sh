#!/usr/bin/env bash
# Runs the given command inside a private network namespace that has loopback only (multicast
# routed to lo), so that nothing the app or its stand-ins send leaves this machine.
exec unshare -n bash -c 'ip link set lo up; ip link set lo multicast on; ip route add 224.0.0.0/4 dev lo src 127.0.0.1; exec "$@"' netns "$@"
