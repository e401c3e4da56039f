/*
 * Dagger singleton component for the transport app, built solely from CardsCoreModule and exposing
 * what AppComponent declares.
 */
package ru.raltenor.transport.di

import dagger.Component
import javax.inject.Singleton
import ru.raltenor.cardscore.di.AppComponent
import ru.raltenor.cardscore.di.CardsCoreModule

@Singleton
@Component(modules = arrayOf(CardsCoreModule::class))
interface TransportComponent : AppComponent
