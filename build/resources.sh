#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes where javac, kotlinc and the tests see them, and links the app's res/ with
# every library's res/ through Debian's aapt into target/app.ap_ (read by Robolectric) and R classes.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$gen"
res_args=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aars/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  case $name in monitor-*|espresso-idling-resource-*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads <id name="x"/> only as <item type="id" name="x"/>.
    { grep -rl "<id name=" "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J "$gen" -F "$target/app.ap_"
# The project's own R classes are committed with their numbers pinned by res/values/public.xml.
rm -f "$gen/com/solmedor/androidtv/R.java" "$gen/androidx/recyclerview/R.java"

# Host settings for the server's stand-in: a certificate for the app's host names (made once, by
# keytool), the trust store that the JVM under test uses, and the hosts file pointing them here.
host=$target/host
mkdir -p "$host"
if [ ! -f "$host/truststore.p12" ]; then
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.streaming.example \
    -ext SAN=dns:api.streaming.example,dns:api.service.example,dns:lists.example,dns:media-auth.example \
    -keystore "$host/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias server -keystore "$host/server.p12" -storepass changeit -file "$host/server.crt"
  keytool -importcert -noprompt -alias server -file "$host/server.crt" -keystore "$host/truststore.p12" \
    -storetype PKCS12 -storepass changeit
fi
echo "127.0.0.1 localhost api.streaming.example api.service.example lists.example media-auth.example" > "$host/hosts"

# The update that the server's stand-in publishes (stubs/data.txt: versionCode 10, "3.2"): the app's
# manifest and resources packaged by aapt under that version, JAR-signed with the build's own key.
if [ ! -f "$host/app.p12" ]; then
  keytool -genkeypair -alias app -keyalg RSA -keysize 2048 -validity 3650 -dname CN=com.solmedor.androidtv \
    -keystore "$host/app.p12" -storetype PKCS12 -storepass changeit -keypass changeit
fi
aapt package -f --auto-add-overlay --version-code 10 --version-name 3.2 -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk -F "$host/update.apk"
jarsigner -keystore "$host/app.p12" -storepass changeit -sigalg SHA256withRSA -digestalg SHA-256 "$host/update.apk" app >/dev/null
