package br.com.torrevia.iptv.run

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * `main` for running the app outside the test suite:
 *   mvn -q test-compile exec:exec@run-app [-Dapp.steps='type:Usuário=ana|type:Senha=ana123|click:ENTRAR'] [-Dapp.qualifiers=w411dp-h891dp-xxhdpi]
 * (see the pom: a fresh JVM on the test class path, with Robolectric's properties).
 */
fun main() {
    val result = JUnitCore.runClasses(AppSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    println(if (result.wasSuccessful()) "app run: ok" else "app run: FAILED")
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
