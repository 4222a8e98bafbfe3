package com.evralio.play.models;

/** A film of the panel's catalog, kept by AppCache. */
public class VodStream {}
