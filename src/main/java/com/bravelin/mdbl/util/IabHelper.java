package com.bravelin.mdbl.util;

// The type of AppActivity's unused mHelper field; it holds nothing yet.
public class IabHelper {
}
