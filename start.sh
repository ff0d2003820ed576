#!/usr/bin/env bash
# Starts the program as a user runs it: the deals feed stand-in of stubs/ on 127.0.0.1:8765, then
# the MIDlet in MicroEmulator's window on the keys-only 176x220 device. Needs an X display
# (under Xvfb: DISPLAY=:99). Extra arguments go to the emulator, e.g. --rms memory.
set -eu
cd "$(dirname "$0")"
M="$HOME/.m2/repository/org/microemu"
mvn -q -DskipTests package
for a in microemulator microemu-jsr-75; do
  [ -f "$M/$a/2.0.4/$a-2.0.4.jar" ] || mvn -q dependency:get -Dartifact=org.microemu:$a:2.0.4 -Dtransitive=false
done
home="$PWD/target/run-home"
mkdir -p "$home/.microemulator/filesystem"
cp -r emulator-fs/. "$home/.microemulator/filesystem/"
java stubs/FeedServer.java 8765 stubs/deals.txt &
feed=$!
trap 'kill $feed' EXIT
sleep 2
java -Duser.home="$home" -cp "$M/microemulator/2.0.4/microemulator-2.0.4.jar:$M/microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar:devices" \
  org.microemu.app.Main -d org/microemu/device/default/nopointer.xml --impl org.microemu.cldc.file.FileSystem --quit \
  --appclasspath target/classes --propertiesjad navigator.jad "$@" com.symetix.mobile.Main
