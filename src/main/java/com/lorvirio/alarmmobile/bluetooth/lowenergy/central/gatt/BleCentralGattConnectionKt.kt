package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.gatt
