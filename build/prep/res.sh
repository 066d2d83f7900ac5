#!/usr/bin/env bash
# Run by build/prep from the project's root: unpacks the AARs that target/aar/lib holds, merges their classes into
# target/aar/classes.jar, compiles src/main/res with aapt (ids pinned to the committed R.java through a generated
# public.xml) into target/manhealth.ap_, generates the libraries' R classes, and writes Robolectric's test_config.
set -euo pipefail
root=$(pwd)
t=$root/target
rm -rf "$t/aar/x" "$t/aar/merged" "$t/res-gen" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/aar/merged" "$t/generated-sources/r" "$t/test-config/com/android/tools"

resdirs=() libres=() packages=()
for f in "$t"/aar/lib/*; do
    case "$f" in
    *.jar) unzip -qo "$f" -d "$t/aar/merged" ;;
    *.aar)
        d=$t/aar/x/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$t/aar/merged"; fi
        done
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            resdirs+=(-S "$d/res")
            libres+=("$d/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi ;;
    esac
done
rm -rf "$t/aar/merged/META-INF"
(cd "$t/aar/merged" && jar cf "$t/aar/classes.jar" .)

java build/prep/GenPublic.java src/main/java/net/calvaren/manhealth/R.java "$t/res-gen/values/public.xml" \
    src/main/res "${libres[@]}"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$t/res-gen" "${resdirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" --extra-packages "$extra" \
    -F "$t/manhealth.ap_"
rm -f "$t/generated-sources/r/net/calvaren/manhealth/R.java"

cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/manhealth.ap_
android_custom_package=net.calvaren.manhealth
PROPS
