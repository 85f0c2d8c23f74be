/*
 * Flow and state views of the manager combined, without listener registration.
 */
package com.lorvirio.alarmmobile.bluetooth.lowenergy.central.manager

interface BleCentralManagerIntermediary
    : BleCentralManagerFlowProvider, BleCentralManagerStateHolder
