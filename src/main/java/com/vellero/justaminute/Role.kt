/*
 * Names the roles someone can hold: NONE, PLAYER or CHAIRMAN.
 */
package com.vellero.justaminute

enum class Role { NONE, PLAYER, CHAIRMAN }
