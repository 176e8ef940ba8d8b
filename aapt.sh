# Unpacks the AARs and builds R and target/res.apk
set -e
cd target/aar
for f in *.aar; do
  d=${f%.aar}
  unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d ../classes
  [ -d $d/res ] && S="$S -S $d/res" && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
find . -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
mkdir -p ../gen
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../../src/main/AndroidManifest.xml -S ../../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J ../gen -F ../res.apk
javac -nowarn -d ../classes $(find ../gen -name '*.java')
