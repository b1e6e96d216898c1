#!/usr/bin/env bash
# Starts the unit server with drives of the hardware stand-in (image files under /tmp/unit, setting
# unit.drives, or $UNIT_DRIVES) in the unit's network namespace (run-in-netns.sh). Arguments go to java
# before the main class, e.g. -Dunit.tcp.port=5100. Needs root.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath
mkdir -p /tmp/unit
drives="${UNIT_DRIVES:-SATA:/tmp/unit/source.img:SOURCE DISK:S0001:2097152,SATA:/tmp/unit/target.img:TARGET DISK:T0001:2097152,USB:/tmp/unit/usb.img:USB FLASH:U0001:262144}"
exec bash stubs/run-in-netns.sh java -cp "target/classes:$(cat target/classpath)" -Dunit.drives="$drives" "$@" MeltaNix.Program
