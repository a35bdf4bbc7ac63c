/*
 * Unit-tests MethodScript's functions directly, without Robolectric or the sensor. It covers
 * building the cyclic voltammetry script from parameters, decoding single data lines, finding the
 * peak of a sweep, and turning per-cycle peak currents into a result with concentration, risk and
 * confidence. The expected values are either literal script lines or numbers worked out from the
 * inputs. A change to a default parameter or a threshold in MethodScript therefore shows up as a
 * failure here.
 */
package com.fenratia.app.bt

import kotlin.math.exp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MethodScriptTest {

    @Test
    fun scriptForDefaultsAndForSeveralCycles() {
        val lines = MethodScript.cvScript(MethodScript.DEFAULT_CV_PARAMS).lines()
        assertEquals("e", lines.first())
        assertTrue(lines.containsAll(listOf(
            "set_max_bandwidth 100", "set_range_minmax da -1100m 1500m", "set_range ba 5m",
            "set_autoranging ba 100n 5m", "set_e 0", "meas_loop_ca p c 0 200m 5",
            "meas_loop_cv p c 0 -990m 1400m 10m 1")))
        // lines() of text that ends in a newline yields a trailing empty string, so the script is
        // expected to end with cell_off followed by a newline.
        assertEquals(listOf("cell_off", ""), lines.takeLast(2))

        // With equilibrationS 0, no meas_loop_ca step is expected. A blank currentRangeStart is
        // expected to fall back to currentRangeMax in set_range. A scan rate of 0.1 V/s is
        // expected to be written as 100m, and 3 cycles to add nscans(3).
        val several = MethodScript.cvScript(MethodScript.DEFAULT_CV_PARAMS.copy(
            cycles = 3, equilibrationS = 0, currentRangeStart = " ", currentRangeMax = "1m", scanRateVs = 0.1))
        assertTrue(several.contains("meas_loop_cv p c 0 -990m 1400m 10m 100m nscans(3)\n"))
        assertTrue(several.contains("set_range ba 1m\n"))
        assertFalse(several.contains("meas_loop_ca"))
        assertTrue(MethodScript.cvScript(MethodScript.DEFAULT_CV_PARAMS.copy(currentRangeStart = "1u"))
            .contains("set_range ba 1u\n"))
    }

    @Test
    fun dataLines() {
        // Both lines are expected to give the same magnitudes with opposite signs. The extra
        // comma-separated fields after the current are expected not to change the result.
        for ((line, sign) in listOf("Pda80001F4m;ba80003E8n,14,206" to 1, "Pda7FFFE0Cm;ba7FFFC18n" to -1)) {
            val (potential, current) = MethodScript.parseDataPackage(line)!!
            assertEquals(sign * 0.5, potential, 1e-12)
            assertEquals(sign * 1e-6, current, 1e-15)
        }
        // 2 V and 7 mA are beyond what the sensor can give.
        assertNull(MethodScript.parseDataPackage("Pda80007D0m;ba80003E8n"))
        assertNull(MethodScript.parseDataPackage("Pda80001F4m;ba8001B58u"))
        // Each bad line is passed as the assertion message, so a failure names the case. The cases
        // are: empty, marker only, missing current, swapped field order, truncated value, and
        // non-hex digits.
        for (bad in listOf("", "P", "Pda80001F4m", "Pba80001F4m;da80003E8n", "Pda80001F4m;ba8000", "PdaXYZ01F4m;ba80003E8n")) {
            assertNull(bad, MethodScript.parseDataPackage(bad))
        }
    }

    @Test
    fun peakOfASyntheticSweep() {
        // 101 points from -0.5 V to 0.5 V in 0.01 V steps. The current is a 0.5 µA baseline plus a
        // 2 µA Gaussian centred on 0.1 V. So the peak lies at index 60 (-0.5 + 60 × 0.01 = 0.1).
        // Its raw current is 2.5 µA, and its height is 2.0 µA once the baseline is taken away.
        val potentials = List(101) { -0.5 + it * 0.01 }
        val currents = potentials.map { (0.5 + 2.0 * exp(-((it - 0.1) / 0.05).let { x -> x * x })) * 1e-6 }
        val peak = MethodScript.peakInfo(MethodScript.Sweep(potentials, currents))!!
        assertEquals(60, peak.index)
        assertEquals(0.1, peak.potentialV, 1e-9)
        assertEquals(2.5, peak.rawCurrentUa, 1e-6)
        assertEquals(2.0, peak.heightUa, 1e-3)
        assertEquals(2.5, MethodScript.peakCurrentUa(MethodScript.Sweep(potentials, currents)), 1e-6)

        // Six points are expected to be too few to find a peak. A flat, all-negative sweep is
        // expected to have no peak.
        assertNull(MethodScript.peakInfo(MethodScript.Sweep(potentials.take(6), currents.take(6))))
        assertNull(MethodScript.peakInfo(MethodScript.Sweep(potentials, potentials.map { -1e-6 })))
    }

    @Test
    fun aggregateResult() {
        // For one cycle, rawValue is the peak itself and concentration is rawValue /
        // PEAK_HEIGHT_STANDARD_UA × 1000. With no PeakInfo given, confidence is 85 and peakIndex
        // is -1.
        val one = MethodScript.computeAggregateResult(listOf(2.0))!!
        assertEquals(2.0, one.rawValue, 0.0)
        assertEquals(2.0 / MethodScript.PEAK_HEIGHT_STANDARD_UA * 1000, one.concentration, 1e-9)
        assertEquals("SAFE", one.riskLevel)
        assertEquals(85, one.confidence)
        assertEquals(-1, one.peakIndex)

        val peak = MethodScript.PeakInfo(7, 0.2, 2.1, 2.0, 1.9)
        // A rawValue of 2.0 is neither the mean nor the median of 9, 1 and 3. The peak fields are
        // expected to come from the given PeakInfo, while the cycle peaks are kept unchanged in
        // cyclePeaksUa.
        val several = MethodScript.computeAggregateResult(listOf(9.0, 1.0, 3.0), peak)!!
        assertEquals(2.0, several.rawValue, 1e-12)
        // 99 − (0.5 × 29 = 14.5, truncated to 14) = 85.
        assertEquals(99 - (0.5 * 29).toInt(), several.confidence)
        assertEquals(listOf(9.0, 1.0, 3.0), several.cyclePeaksUa)
        assertEquals(listOf(1.9, 0.2, 7.0), listOf(several.peakHeightUa, several.peakPotentialV, several.peakIndex.toDouble()))
        assertEquals(99, MethodScript.computeAggregateResult(listOf(5.0, 2.0, 2.0))!!.confidence)

        // These values pin the risk boundaries for a single cycle: SAFE below 2.09 µA, and HIGH
        // somewhere between 10.41 µA and 10.43 µA.
        val risk = listOf(2.08, 2.09, 10.41, 10.43).map { MethodScript.computeAggregateResult(listOf(it))!!.riskLevel }
        assertEquals(listOf("SAFE", "MODERATE", "MODERATE", "HIGH"), risk)

        // An empty list gives no result, and so does a single 0.04 µA peak. One weak 0.01 µA cycle
        // is expected to void the whole set, even next to a 1.0 µA cycle.
        assertNull(MethodScript.computeAggregateResult(emptyList()))
        assertNull(MethodScript.computeAggregateResult(listOf(0.04)))
        assertNull(MethodScript.computeAggregateResult(listOf(1.0, 0.01)))
    }
}
