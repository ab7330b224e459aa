#!/usr/bin/env bash
# Makes the Android side of the build, run by Maven in generate-sources:
# takes classes.jar out of every AAR (Maven puts no AAR on a class path) into target/classes,
# compiles the app's and the AARs' res/ with Debian's aapt2, links them against framework-res.apk
# into R.java and a resources apk, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/aapt $T/generated-sources/r
mkdir -p $T/aar-x $T/aapt $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
packages=()
links=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "../../../$aar")
  [ -f "$dir/classes.jar" ] && (cd $T/classes && jar xf "../aar-x/$name/classes.jar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o $T/aapt/$name.zip
    links+=(-R $T/aapt/$name.zip)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# the AARs' manifests and signatures go; META-INF/services stays (ACRA finds its collectors and senders there)
find $T/classes/META-INF -mindepth 1 -maxdepth 1 ! -name services -exec rm -rf {} +
aapt2 compile --dir src/main/res -o $T/aapt/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${links[@]}" -R $T/aapt/app.zip -o $T/resources.apk --java $T/generated-sources/r \
  --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=de.ixsatro.tt.plugin.simplesync
PROPS
