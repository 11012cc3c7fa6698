#!/usr/bin/env bash
# Starts the program: the backend stand-in on this machine and the launcher activity under Robolectric,
# through the splash to the home screen, printing each screen and its visible texts.
cd "$(dirname "$0")" || exit 1
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@" | sed -n '/^backend stand-in:/,/Tests run:/p' | grep -v 'Tests run:'
