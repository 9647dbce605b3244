#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar (their classes go to target/classes), then
# compiles src/main/res with the libraries' res through Debian's aapt into R.java sources and the
# binary resource package that Robolectric loads (target/resources.ap_).
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r
res=()
pkgs=()
for aar in $T/aar/*.aar; do
    d=${aar%.aar}
    if [ ! -d "$d" ]; then
        unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done
        # Debian's aapt knows neither the <id name=".."/> shorthand of newer AARs nor a format
        # given again to a framework attribute inside a declare-styleable.
        [ -d "$d/res/values" ] && sed -i -e 's/<id name=/<item type="id" name=/' \
            -e 's/<attr format="[a-z|]*" name="android:/<attr name="android:/g' "$d"/res/values/*.xml
        # Nor an @id reference that comes before the view declaring it.
        [ -d "$d/res/layout" ] && sed -i 's/"@id\//"@+id\//g' "$d"/res/layout/*.xml
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F $T/resources.ap_
