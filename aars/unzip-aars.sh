#!/bin/bash
# Unzips every AAR in folder $1 into $1/<name>/ and its classes (classes.jar, libs/*.jar) into
# folder $2. With a file $3, writes there aapt's arguments for the AARs' resources: one -S per
# res/ folder and --extra-packages with the packages their manifests name.
set -e
mkdir -p "$2"
dest=$(cd "$2" && pwd)
cd "$1"
args=""
packages=""
for aar in *.aar; do
    name=${aar%.aar}
    rm -rf "$name" && mkdir "$name"
    (cd "$name" && jar xf "../$aar")
    for jar in "$name"/classes.jar "$name"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$dest" && jar xf "$OLDPWD/$jar"); fi
    done
    if [ -d "$name/res" ]; then
        args="$args -S $PWD/$name/res"
        package=$(grep -o 'package="[^"]*"' "$name/AndroidManifest.xml" | cut -d'"' -f2)
        packages="$packages${packages:+:}$package"
    fi
done
if [ -n "$3" ]; then printf "%s" "$args --extra-packages $packages" > "$3"; fi
