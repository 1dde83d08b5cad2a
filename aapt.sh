# Builds the resources: unpacks each AAR the build depends on (its classes into target/classes),
# then runs aapt over the app's resources and the AARs' to make R and target/storysaver.apk.
T=target; rm -rf $T/aar $T/gen; mkdir -p $T/aar $T/gen $T/classes
S=""; P=""; n=0
for a in $(sed -n 's/\\//g; s/^[^=]*:aar=//p' $T/deps.properties); do
  n=$((n+1)); d=$T/aar/$n; unzip -qo "$a" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay -J $T/gen -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${P#:}" -F $T/storysaver.apk
javac -nowarn -source 8 -target 8 -d $T/classes $(find $T/gen -name R.java)
