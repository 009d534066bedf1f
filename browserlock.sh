#!/usr/bin/env bash
# Starts BrowserLock (com.dorlera.browserlock.win.WinBrowserLockApplication) on this Linux machine:
# JavaFX on the module path, the Windows stand-ins of target/native, and the SDS stand-in's hosts
# file and trust store. Arguments starting with -D go to the JVM, the rest to the program.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
export JAVA_HOME USERPROFILE=${USERPROFILE:-$HOME}
if [ ! -d target/lib ] || [ ! -d target/native ]; then
  mvn -q -B -DskipTests package dependency:copy-dependencies -DoutputDirectory=target/lib -DincludeScope=runtime
fi
jvm=() app=()
for a in "$@"; do case $a in -D*) jvm+=("$a") ;; *) app+=("$a") ;; esac; done
fx=$(ls target/lib/javafx-*-linux*.jar | paste -sd:)
cp=target/classes:$(ls target/lib/*.jar | grep -v '/javafx-' | paste -sd:)
run=(env LD_PRELOAD="$PWD/target/native/libxclosedisplay.so" "$JAVA_HOME/bin/java" --module-path "$fx" --add-modules javafx.controls --enable-native-access=ALL-UNNAMED,javafx.graphics
  -Djava.library.path=target/native -Djna.library.path=target/native
  -Djdk.net.hosts.file=stubs/sds/hosts -Djavax.net.ssl.trustStore=stubs/sds/run/sds-truststore.p12
  -Djavax.net.ssl.trustStorePassword=changeit "${jvm[@]}" -cp "$cp"
  com.dorlera.browserlock.win.WinBrowserLockApplication "${app[@]}")
if [ -z "${DISPLAY:-}" ]; then exec xvfb-run -a -s "-screen 0 1280x800x24 +extension RECORD" "${run[@]}"; fi
exec "${run[@]}"
