#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of every AAR dependency on the class
# path, makes R.java and the resource apk with Debian's aapt, and writes Robolectric's
# test_config.properties.
set -euo pipefail

target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

# Unzips each AAR of $1 (once) and extracts its classes.jar and libs/*.jar into $2. The AARs go in
# name order, so support 28 overwrites the androidx classes of the same names.
unpack() {
    mkdir -p "$2"
    for aar in "$target/aar/$1"/*.aar; do
        dir="$target/aar/unpacked/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            (cd "$dir" && jar xf "$aar")
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then
                (cd "$2" && jar xf "$jar")
            fi
        done
    done
    rm -f "$2/META-INF/MANIFEST.MF"
}

unpack main "$target/classes"
unpack test "$target/test-classes"

# Resources: the app's first (the first -S wins), then each AAR's. androidx.core and support-compat
# both define some enum attrs: later definitions become plain references.
res_args=(-S "$base/src/main/res")
packages=()
defined=""
for aar in "$target/aar/main"/*.aar; do
    dir="$target/aar/unpacked/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ]; then
        values="$dir/res/values/values.xml"
        if [ -f "$values" ]; then
            for attr in fontProviderFetchStrategy fontProviderFetchTimeout fontStyle; do
                if grep -q "<attr [^>]*name=\"$attr\"[^/]*>" "$values"; then
                    if [[ " $defined " == *" $attr "* ]]; then
                        perl -0pi -e "s#<attr [^>]*name=\"$attr\"[^>/]*>.*?</attr>#<attr name=\"$attr\"/>#gs" "$values"
                    else
                        defined="$defined $attr"
                    fi
                fi
            done
        fi
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

gen="$target/generated-sources/r"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -J "$gen" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

# Robolectric reads this file from the test class path.
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=bacsi.bibabo
PROPS
