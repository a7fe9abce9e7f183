#!/usr/bin/env bash
# Builds the back end, lays out a fresh install in /tmp/quaririx-example with stubs/install.sh
# (which points /usr/local/etc/quaririx.cfg at it) and runs example/Example.java on sample.eml.
set -euo pipefail
cd "$(dirname "$0")/.."
make -s -C stubs/native
mvn -B -q compile
rm -rf /tmp/quaririx-example
bash stubs/install.sh /tmp/quaririx-example
java -Djava.library.path=target/native -cp "target/classes:$(cat target/classpath.txt)" example/Example.java example/sample.eml
