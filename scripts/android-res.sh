#!/usr/bin/env bash
# Build step for Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes into target/classes (as an APK bundles its libraries), runs aapt over the
# app's res and the AARs' res into R classes and target/resources.ap_, tells Robolectric where
# they are, and makes the hosts file and trust store that point the cloud's names at the stand-in.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # AndroidX (brought by Firebase and Robolectric) redefines the support library's attributes;
        # its packages get R classes from the support library's resources instead.
        case $(basename "$dir") in androidx.*) ;; *) res_args+=(-S "$dir/res") ;; esac
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.syvotro.lightpad
PROPS
# The cloud stand-in's names (every cluster it hands out) and the lightpads' loopback addresses.
{
    echo "127.0.0.1 localhost"
    for name in cluster production integration-production; do
        echo "127.0.0.1 $name.homeapi.example"
    done
} > "$target/hosts"
if [ ! -f "$target/standin.jks" ]; then
    keytool -genkeypair -keystore "$target/standin.jks" -storepass standin -keypass standin \
        -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=homeapi.example" \
        -ext "SAN=dns:homeapi.example,dns:*.homeapi.example,dns:localhost,ip:127.0.0.1" > /dev/null 2>&1
fi
