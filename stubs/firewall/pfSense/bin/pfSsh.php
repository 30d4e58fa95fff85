#!/bin/sh
[ "$1 $2" = "playback svc" ] && exec fwsvc "$3" "$4"
exit 1
