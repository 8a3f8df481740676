#!/bin/bash
# Stand-in for the phone's Wi-Fi interface: the app derives its device id from the MAC address of
# `wlan0`. Where this machine has no wlan0, add a veth pair with a fixed address and bring it up.
set -e
if ! ip link show wlan0 >/dev/null 2>&1; then
  ip link add wlan0 type veth peer name wlan0p
  ip link set wlan0 address 02:00:00:00:00:01
  ip link set wlan0p up
  ip link set wlan0 up
fi
