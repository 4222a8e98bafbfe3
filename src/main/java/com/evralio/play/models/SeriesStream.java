package com.evralio.play.models;

/** A series of the panel's catalog, kept by AppCache. */
public class SeriesStream {}
