#!/usr/bin/env bash
# Unpacks each AAR that Maven copied, puts its classes on the class path and makes R and the
# resources apk with Debian's aapt over the app's res and every AAR's res.
# Arguments: the AAR folder, the classes folder, the build folder.
set -euo pipefail
aars=$1; classes=$2; target=$3
mkdir -p "$classes" "$target/generated-sources/r"
res_args=(); packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # exit code 11: the jar holds nothing beside META-INF
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
