#!/usr/bin/env bash
# Run by Maven (generate-resources) after pom.xml copied the androidx AARs to target/aar and
# target/test-aar. Maven puts no AAR on a class path, so their classes are unpacked into
# target/classes (test AARs into target/test-classes); then Debian's aapt links the app's manifest
# with every library's res into target/app.ap_ (read by Robolectric) and R, compiled with javac.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/aar-x" "$t/gen" "$t/classes" "$t/test-classes"
res=()
packages=()
for aar in "$t"/aar/*.aar "$t"/test-aar/*.aar; do
    dir="$t/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    out="$t/classes"
    case "$aar" in "$t"/test-aar/*) out="$t/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ "$out" = "$t/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# Debian's aapt (Android 10) refuses <id name="x"/> and the API-31 attribute android:lStar.
find "$t/aar-x" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/gen" -F "$t/app.ap_"
# androidx.core reads ColorStateListItem_android_lStar: give it the index of its own lStar.
sed -i -E 's/(public static final int ColorStateListItem_lStar *= *[0-9]+;)/\1 public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;/' \
    "$t/gen/androidx/core/R.java"
javac -nowarn -encoding UTF-8 -d "$t/classes" $(find "$t/gen" -name '*.java')
