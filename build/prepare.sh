#!/usr/bin/env bash
# Unpacks the AARs, makes R and the resource package with Debian's aapt, tells Robolectric where
# they are, and remaps the Android Extensions compiler plugin. Run by Maven in generate-sources.
set -euo pipefail
pkg=$1
t=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res_args=(-S src/main/res)
extra=()
for aar in "$t"/aars/*.aar; do
    dir="$t/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        # aapt v1 does not know aapt2's <id name="x"/> shorthand
        find "$dir/res" -path '*/values*/*.xml' -exec \
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$t/classes" >/dev/null
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# AARs that only the tests use (Robolectric's androidx.test) go to the test classes
for aar in "$t"/test-aars/*.aar; do
    if [ ! -f "$t/aars/$(basename "$aar")" ]; then
        unzip -q -o -p "$aar" classes.jar > "$t/test-aar.jar"
        unzip -q -o "$t/test-aar.jar" -x 'META-INF/*' -d "$t/test-classes" >/dev/null
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$fw" \
    -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=$pkg
PROPS
kae="$t/tools/kotlin-android-extensions-remapped.jar"
if [ ! -f "$kae" ]; then
    cp="$t/tools/asm.jar:$t/tools/asm-tree.jar:$t/tools/asm-commons.jar"
    java -cp "$cp" build/Remap.java "$t/tools/kotlin-android-extensions.jar" "$kae"
fi
