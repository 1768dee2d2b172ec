#!/bin/bash
# Run by each module's build: unpacks the AARs (classes onto the class path, res to aapt),
# makes R and the resource apk that Robolectric reads, and compiles the module's native stand-ins.
# Arguments: module dir, target dir, JDK home, extra R packages (a:b), native libraries (a,b).
set -e
base=$1; t=$2; jdk=$3; extra_own=$4; libs=$5
root=$(cd "$(dirname "$0")" && pwd)
res=(-S "$base/src/main/res"); pk=()
mkdir -p "$t/classes" "$t/aars"
for a in "$t"/aars/*.aar; do
  [ -f "$a" ] || continue
  d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d" && (cd "$d" && unzip -qo "$a")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && unzip -qo "$d/classes.jar" -x 'META-INF/*' || [ $? = 11 ])
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$t/classes" && unzip -qo "$j" -x 'META-INF/*' || [ $? = 11 ]); done
done
for d in "$t"/aars/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] && pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
[ -n "$extra_own" ] && pk+=("$extra_own")
extra=$(IFS=:; echo "${pk[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages $extra} -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
P
mkdir -p "$t/native"
for l in ${libs//,/ }; do
  gcc -shared -fPIC -O1 -I"$jdk/include" -I"$jdk/include/linux" -o "$t/native/lib$l.so" "$root/stubs/native/$l.c"
done
