#!/bin/sh
# Stand-in build file: records each start with its arguments beside itself.
echo "$0 $*" >> "$(dirname "$0")/launches.log"
