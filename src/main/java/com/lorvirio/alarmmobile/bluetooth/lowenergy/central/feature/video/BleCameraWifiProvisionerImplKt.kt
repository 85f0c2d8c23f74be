package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.feature.video
