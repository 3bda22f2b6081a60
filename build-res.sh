#!/bin/bash
# Run by Maven before compiling: puts each AAR's classes on the class path (target/classes) and makes,
# with Debian's aapt, the R classes of the app and of its libraries and the resource package.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/r
mkdir -p $t/classes $t/r $t/aar-x
res=()
pkgs=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/classes
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$d/res" ]; then
        # aapt v1 takes no <id> tags and does not know android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/; /android:lStar/d' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/r -F $t/resources.ap_ -A src/main/assets -A $t/jquery
javac -nowarn -d $t/classes $(find $t/r -name R.java)
