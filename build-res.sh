#!/usr/bin/env bash
# Maven'ın generate-sources adımı: AAR bağımlılıklarını açar, sınıflarını class path'e koyar ve
# R sınıflarını Debian'ın aapt'ı ile üretir (Android SDK ve Gradle yok).
set -e
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=(); pkgs=()
for a in "$T"/aar/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar-x/$n
  unzip -qo "$a" -d "$d"
  dest=$T/classes; [ -f "$T/aar-main/$n.aar" ] || dest=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  [ "$dest" = "$T/classes" ] && [ -d "$d/res" ] || continue
  # aapt1'in okuyamadığı üç kütüphane yazımı, açılmış kopyalarda düzeltilir.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ "$pkg" = androidx.recyclerview ] || pkgs+=("$pkg")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
