#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and makes R and the resource apk with aapt.
# Called by Maven in generate-sources: aapt.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
exploded=$target/aar-exploded
rm -rf "$exploded" "$target/generated-sources/r"
mkdir -p "$exploded" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/android"

unpack() { # <aar folder> <classes folder>
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$exploded/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack "$target/aar-files" "$target/classes"
unpack "$target/test-aar-files" "$target/test-classes"

# aapt (version 1) reads no values written for aapt2: rewrite what it trips on.
extra=$exploded/declared-ids/res/values
mkdir -p "$extra"
res_args=(-S "$root/src/main/res")
packages=()
ids=()
for dir in "$exploded"/*/; do
    [ -d "$dir/res" ] || continue
    find "$dir/res" -maxdepth 1 -type d -regextype posix-extended \
        -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
    find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' \
        -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
    while read -r id; do ids+=("$id"); done < <(grep -rhoE '"@id/[A-Za-z0-9_]+"' "$dir/res" 2>/dev/null | sed -E 's#"@id/(.*)"#\1#' | sort -u)
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages+=("$pkg")
    fi
done
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    printf '%s\n' "${ids[@]}" | sort -u | sed -E '/^$/d; s#(.*)#    <item type="id" name="\1"/>#'
    echo '</resources>'
} > "$extra/ids.xml"
res_args+=(-S "$exploded/declared-ids/res")

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra_packages=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -I "$framework" \
    "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$extra_packages" \
    -J "$target/generated-sources/r" \
    -F "$target/android/resources.ap_"
# The app's own Manifest.java holds the permission constant that aapt would write again.
rm -f "$target/generated-sources/r/net/velneno/uanews/Manifest.java"
