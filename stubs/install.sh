#!/usr/bin/env bash
# Stand-in for the mail server's installer: lays out DIR as the install path (settings, databases
# made from the shipped schemas, user, queue and big-file folders, the stand-in tools) with the
# default domain of core.cfg, and points the bootstrap /usr/local/etc/quaririx.cfg at it.
# Usage: stubs/install.sh DIR
set -euo pipefail
[ $# -eq 1 ] || { echo "usage: $0 DIR" >&2; exit 2; }
stubs=$(cd "$(dirname "$0")" && pwd)
ship="$stubs/../src/main/install"
mkdir -p "$1"
dir="$(cd "$1" && pwd)/"

mkdir -p "${dir}config" "${dir}data/user" "${dir}user" "${dir}bigfile" "${dir}tools" "${dir}bin"
cp "$ship"/config/*.cfg "${dir}config/"
# data/user/*.db are the templates of each new user's databases
for sql in "$ship"/data/*.sql "$ship"/data/user/*.sql; do
	db="${dir}${sql#"$ship"/}"
	db="${db%.sql}.db"
	rm -f "$db"
	sqlite3 "$db" < "$sql"
done

cfg() { sed -n "s/^$1 *= *//p" "${dir}config/$2" | tail -n 1; }
queue=$(cfg queue_dir smtp.cfg)
queue=${queue//%INSTALL_PATH%/$dir}
for ((i = 0; i < $(cfg queue_count smtp.cfg); i++)); do
	mkdir -p "$queue$(printf %03d "$i")"
done

domain=$(cfg default_domain core.cfg)
# the name goes in as data, not as SQL text
printf '%s\n' "$domain" | sqlite3 "${dir}data/domain.db" "create temp table t (f_name)" ".import /dev/stdin t" \
	"insert into tbl_domain (f_name) select f_name from t"
cp "${dir}data/DomainName.db" "${dir}data/$domain.db"
mkdir -p "${dir}user/$domain"

# The Java tools run over the built back end: target/classes, its libraries and target/native.
target="$stubs/../target"
[ -f "$target/classpath.txt" ] && [ -d "$target/classes" ] || { echo "build first: mvn compile" >&2; exit 1; }
target=$(cd "$target" && pwd)
cp="$target/classes:$(cat "$target/classpath.txt")"
rm -rf "${dir}tools/classes"
javac -nowarn -d "${dir}tools/classes" -cp "$cp" "$stubs"/tools/*.java
for src in $(grep -l "static void main" "$stubs"/tools/*.java); do
	class=$(basename "$src" .java)
	tool="${dir}tools/${class,,}"
	printf '#!/bin/sh\nexec java -Djava.library.path="%s" -cp "%s" %s "$@"\n' \
		"$target/native" "${dir}tools/classes:$cp" "$class" > "$tool"
	chmod 755 "$tool"
done
for tool in "$stubs"/bin/*; do
	[ -e "$tool" ] && install -m 755 "$tool" "${dir}bin/"
done

mkdir -p /usr/local/etc
echo "install_path=$dir" > /usr/local/etc/quaririx.cfg
