package com.lorvirio.alarmmobile.crypto.pake
