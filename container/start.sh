#!/usr/bin/env bash
# Starts the bundles in Apache Felix with their stand-ins (build first: mvn -B verify).
# Run files (data root, keystore, approved-packages.txt, Felix cache) go to container/run/,
# or to RUN_DIR when it is set.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
run=${RUN_DIR:-$here/run}
mkdir -p "$run/data/installations" "$run/data/appdata/installer" "$run/data/appdata/airsync"
touch "$run/approved-packages.txt"
if [ ! -f "$run/keystore.p12" ]; then
	keytool -genkeypair -alias machine -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
		-ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$run/keystore.p12" \
		-storepass changeit -keypass changeit
fi
export RESIN_SUPERVISOR_ADDRESS=http://127.0.0.1:48484
export RESIN_SUPERVISOR_API_KEY=supervisor-key
export PREDIX_MACHINE_DOCKER_ENABLED=true
cd "$run"
exec java -Dcontainer.dir="$here" -Drun.dir="$run" -Dpredix.machine.data.root="$run/data" \
	-Dfelix.config.properties="file:$here/config.properties" -jar "$here/target/org.apache.felix.main.jar"
