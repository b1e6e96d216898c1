#!/usr/bin/env bash
# Builds the unit server and runs all its tests in the unit's network namespace (run-in-netns.sh), where the
# router finds its Ethernet link. Maven fetches what it needs first, outside, since nothing leaves the namespace.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=ScriptHelperTest
exec bash stubs/run-in-netns.sh mvn -o -B test "$@"
