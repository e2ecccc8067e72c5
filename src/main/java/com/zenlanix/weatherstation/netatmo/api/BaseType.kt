/*
 * Lets code handle stations and modules alike through their id and name.
 */
package com.zenlanix.weatherstation.netatmo.api

/**
 * What stations and modules have in common: the id under which Netatmo knows them and the name
 * the user gave them. These two are what the login screen stores for each choice.
 */
interface BaseType {
    val id: String
    val name: String
}
