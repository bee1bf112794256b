#!/bin/bash
# Called by pom.xml in generate-sources, after maven-dependency-plugin copied every AAR (transitive ones too)
# to target/aar/<scope>/. Puts the AARs' classes on the class path and builds R.java + resources.ap_ with aapt.
set -euo pipefail
cd "$(dirname "$0")"
S=() P=()
for aar in target/aar/*/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  dest=target/classes; [[ $aar == target/aar/test/* ]] && dest=target/test-classes  # androidx.test:monitor & co
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $dest; fi; done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then S+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")); fi
done
rm -rf target/generated-sources/r; mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)" \
  -J target/generated-sources/r -F target/resources.ap_
# The app keeps its own com.tormeza.xtreme411.Manifest; aapt's copy (from the <permission>s) must not reach javac.
find target/generated-sources/r -name Manifest.java -delete
