#!/usr/bin/env bash
# Android part of the Maven build (process-sources): puts the classes of the AARs that
# maven-dependency-plugin copied to target/aar into target/classes, and links the app's and the
# libraries' resources with Debian's aapt2 into target/app.ap_, the file Robolectric reads.
# The libraries' R classes are compiled into target/classes; the app's R.java is hand-written.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/res-flat" "$t/r-gen"
mkdir -p "$t/aar-x" "$t/res-flat" "$t/r-gen" "$t/classes"
overlays=() packages=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir="$t/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # framework-res is API 29, which lacks android:lStar (API 31) that androidx.core declares
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    aapt2 compile --dir "$dir/res" -o "$t/res-flat/$name.zip"
    overlays+=(-R "$t/res-flat/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt2 compile --dir src/main/res -o "$t/res-flat/app.zip"
# android:dataExtractionRules is API 31, unknown to framework-res (API 29): aapt2 gets a copy without it
sed 's/ *android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$t/aapt-manifest.xml"
aapt2 link -o "$t/app.ap_" -I "$framework" --manifest "$t/aapt-manifest.xml" "$t/res-flat/app.zip" \
  "${overlays[@]}" --auto-add-overlay --non-final-ids --java "$t/r-gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$t/r-gen/local/pixelvault/R.java"
javac -nowarn -d "$t/classes" $(find "$t/r-gen" -name R.java)
