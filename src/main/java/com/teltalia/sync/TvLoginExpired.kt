/*
 * Thrown with a fixed French message saying the QR code expired or was already used.
 */
package com.teltalia.sync

class TvLoginExpired : Exception("Ce QR code a expiré ou a déjà été utilisé. Affichez-en un nouveau.")
