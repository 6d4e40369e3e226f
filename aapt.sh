# Puts the AARs' classes on the class path (target/classes) and links every resource with Debian's aapt.
set -e
cd target
mkdir -p classes gen
cap=../node_modules/@capacitor/android/capacitor/src/main
res="-S ../src/main/res -S $cap/res" pkgs=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  if [ -d "$dir/res" ]; then
    # aapt 1 reads no <id name=...> tag.
    find "$dir/res" -path '*values*' -type f -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res="$res -S $dir/res" pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
aapt package -f --auto-add-overlay -m -J gen -M ../src/main/AndroidManifest.xml $res -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F res.apk \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
