#!/bin/bash
# Prepares what the Android Gradle plugin would: unpacks the AARs that Maven copied, puts their classes on the
# class path, makes R with Debian's aapt, writes the resource table that Robolectric reads, and lays out the
# app's sources less the files that the pom leaves out (its property app.excluded).
# Usage: build/android.sh <basedir> <build dir> "<excluded paths, relative to src/main/java>"
set -euo pipefail
base=$1; out=$2; excluded=$3
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/app-src" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
pkgs=(); resdirs=()
for kind in aars test-aars; do
  for f in "$out/$kind"/*.aar; do
    [ -e "$f" ] || continue
    d="$out/aar/$(basename "$f" .aar)"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    dest="$out/classes"; [ "$kind" = test-aars ] && dest="$out/test-classes"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$dest"; done
    [ "$kind" = test-aars ] && continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt rejects <id name="x"/> as written by lifecycle-runtime: make it an item
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      resdirs+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
# com.tp.inappbilling was its own library module: it gets its R too
extra="$extra:com.tp.inappbilling"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m -J "$out/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${assets[@]}" "${resdirs[@]}" --auto-add-overlay --extra-packages "$extra" -I "$fw" \
  -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.obralix.ringtonefree.forphone
PROPS
# the app's sources, less the files left out of the build for now
(cd "$base/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \)) | sed 's#^\./##' | sort > "$out/all-sources.txt"
printf '%s\n' $excluded | sort > "$out/excluded-sources.txt"
comm -23 "$out/all-sources.txt" "$out/excluded-sources.txt" | while read -r f; do
  mkdir -p "$out/app-src/$(dirname "$f")"; ln -s "$base/src/main/java/$f" "$out/app-src/$f"
done
