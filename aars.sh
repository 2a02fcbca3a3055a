#!/bin/bash
# Run by the Maven build: puts the classes of each copied AAR and AndroidX jar into target/classes,
# and links the app's resources with those of the AARs (Debian's aapt) into target/resources.ap_,
# with an R class for every AAR's package. The first commit's R.java stays the app's R.
set -e
cd "$(dirname "$0")/target"
rm -rf aar r && mkdir -p aar r classes
res=() packages=()
for file in aars/*; do
  if [[ $file == *.jar ]]; then unzip -qo "$file" -d classes; continue; fi
  dir=aar/$(basename "$file" .aar)
  unzip -qo "$file" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes
  done
  [ -d "$dir/res" ] || continue
  # The framework aapt links against is API 29: aapt2's <id> form and android:lStar are unknown there.
  find "$dir/res" -path "*/values*/*.xml" -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm r/com/eltavia/app/R.java
javac -nowarn -d classes $(find r -name R.java)
