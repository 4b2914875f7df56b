#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): unpacks every AAR that Maven resolved, putting
# its classes into target/classes (test-only AARs into target/test-classes), then runs Debian's
# aapt once over the app's res and every AAR's res. It makes R.java for the app and for each
# library package, target/resources.ap_ for Robolectric, and the test_config.properties that
# points Robolectric at them.
set -euo pipefail
T=target; U=$T/aars; GEN=$T/generated-sources/r; CFG=$T/test-classes/com/android/tools
rm -rf "$U" "$GEN"
mkdir -p "$U" "$GEN" "$T/classes" "$CFG"
tr ':' '\n' < "$T/aars-main.txt" | grep . > "$U/main.list"
tr ':' '\n' < "$T/aars-test.txt" | grep . | grep -vxFf "$U/main.list" > "$U/test.list" || true

res=(); pkgs=()
unpack() {
    while read -r aar; do
        d=$U/$(basename "$aar" .aar)
        mkdir -p "$d"; unzip -qo "$aar" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
        done
        if [ "$3" = res ] && [ -d "$d/res" ]; then
            # aapt 1 does not read three forms that newer library res files hold.
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*"\s+name="android:#<attr name="android:#g' {} +
            find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
            res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done < "$1"
}
unpack "$U/main.list" "$T/classes" res
unpack "$U/test.list" "$T/test-classes" nores

extra=$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$extra" -J "$GEN" -F "$T/resources.ap_"

cat > "$CFG/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.fensaria.sosfree
CONFIG
