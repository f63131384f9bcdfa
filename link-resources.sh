#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that Maven copied to target/aars (and the test-only
# ones in target/test-aars), puts their classes on the class path, and links the app's resources with
# theirs through Debian's aapt, which writes R.java and target/resources.ap_ for Robolectric.
set -eu
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
packages=()
unpack() { # $1: the AAR, $2: where its classes go
    local d="$t/aar/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
    done
    [ "$2" = "$t/classes" ] || return 0
    [ -d "$d/res" ] && res+=(-S "$d/res")
    # The project keeps its own androidx.cardview.R (src/main/java), so aapt writes none for it.
    if [ -s "$d/R.txt" ]; then
        local p
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        [ "$p" = androidx.cardview ] || packages+=("$p")
    fi
}
for aar in "$t"/aars/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" "$t/test-classes"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
