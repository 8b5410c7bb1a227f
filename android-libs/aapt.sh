#!/usr/bin/env bash
# Runs Debian's aapt over the app's resources and those of every unpacked AAR (target/aars/),
# writing R.java for the app and for each library package that has resources, and the
# resources file that Robolectric loads.
# Usage: aapt.sh <manifest> <res dir> <assets dir> <R.java dir> <resources.ap_>
set -euo pipefail
manifest=$1 res=$2 assets=$3 gen=$4 out=$5
libs=()
packages=()
for dir in "$(cd "$(dirname "$0")" && pwd)"/target/aars/*/; do
    [ -d "$dir/res" ] || continue
    libs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$gen" "$(dirname "$out")"
aapt package -f -m --auto-add-overlay -M "$manifest" -S "$res" "${libs[@]}" -A "$assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
