package com.baidu.mapapi.map;

/** Stand-in for the Baidu SDK class Overlay: the base of what a MapView keeps in getOverlays(). */
public class Overlay {
}
