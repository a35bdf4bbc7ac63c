package com.fenratia.app.bt

import kotlin.math.roundToLong
import kotlin.math.sqrt

object MethodScript {

    // Default number of CV scans; values above 1 append nscans(N) to meas_loop_cv.
    const val CV_CYCLES = 1
    const val MAX_CV_CYCLES = 10

    // Default bandwidth in Hz passed to set_max_bandwidth.
    const val DEFAULT_MAX_BANDWIDTH_HZ = 100.0

    // Default seconds of constant-potential equilibration before the scan.
    const val EQUILIBRATION_S = 5

    // Default autoranging limits for the current (ba) range.
    private const val CURRENT_RANGE_MIN = "100n"
    private const val CURRENT_RANGE_MAX = "5m"

    // Parameters for one cyclic voltammetry MethodScript.
    data class CvParams(
        val beginV: Double,
        val vertex1V: Double,
        val vertex2V: Double,
        val stepV: Double,
        val scanRateVs: Double,
        val expectedPoints: Int,
        val daMinV: Double,
        val daMaxV: Double,
        val cycles: Int = CV_CYCLES,
        // Autoranging limits for the current (ba) range.
        val currentRangeMin: String = CURRENT_RANGE_MIN,
        val currentRangeMax: String = CURRENT_RANGE_MAX,
        // Starting current range; when blank, currentRangeMax is used.
        val currentRangeStart: String = "",
        // Seconds of constant-potential equilibration before the scan (0 = disabled).
        val equilibrationS: Int = EQUILIBRATION_S,
        // Bandwidth in Hz passed to set_max_bandwidth.
        val maxBandwidthHz: Double = DEFAULT_MAX_BANDWIDTH_HZ,
    )

    // Default CV parameters.
    val DEFAULT_CV_PARAMS = CvParams(
        beginV = 0.0,
        vertex1V = -0.990,
        vertex2V = 1.400,
        stepV = 0.010,
        scanRateVs = 1.0,
        expectedPoints = 467,
        daMinV = -1.100,
        daMaxV = 1.500,
    )

    // Calibration constants
    const val CALIBRATION_SLOPE = 1.0
    const val CALIBRATION_STD_DEV = 0.01
    const val MIN_SIGNAL_UA = 0.05
    const val REFERENCE_STANDARD_CONCENTRATION_PPM = 1.0
    const val UL_OF_STANDARD = 1.0
    const val MASS_OF_SAMPLE_G = 10.0
    const val UL_OF_SAMPLE_INJECTED = 1.0
    const val FINAL_VOLUME_SAMPLE_EXTRACT_ML = 10.0
    private const val PPB_PER_MG_PER_KG = 1000.0    // (ug/kg)/(mg/kg) ratio; reports come in ppb

    // Peak-picking parameters
    private const val PRETREATMENT_INTERVAL_S = 0.2
    private const val PEAK_PLATEAU_HALF_WIDTH = 2
    private const val VERTEX_EXCLUSION_STEPS = 3

    private const val MAX_PLAUSIBLE_POTENTIAL_V = 1.600   // larger values are rejected as corrupt
    private const val MAX_PLAUSIBLE_CURRENT_A = 0.006     // larger values are rejected as corrupt

    const val PEAK_HEIGHT_STANDARD_UA = 104.20434          // reference-standard peak height

    // SI prefix -> multiplier (for decoding MethodScript variable values)
    private val SI_PREFIX = mapOf(
        'a' to 1e-18, 'f' to 1e-15, 'p' to 1e-12, 'n' to 1e-9, 'u' to 1e-6,
        'm' to 1e-3, ' ' to 1.0, 'k' to 1e3, 'M' to 1e6, 'G' to 1e9,
        'T' to 1e12, 'P' to 1e15, 'E' to 1e18, 'i' to 1.0
    )

    data class PeakInfo(
        val index: Int,
        val potentialV: Double,
        val rawCurrentUa: Double,
        val smoothedCurrentUa: Double,
        val heightUa: Double,
    )

    data class Sweep(val potentials: List<Double>, val currents: List<Double>) {
        // Mismatched lists are truncated to the shorter length.
        val size: Int get() = minOf(potentials.size, currents.size)
        val isEmpty: Boolean get() = size == 0
    }

    private fun milli(v: Double): String {
        val milli = (v * 1000.0).roundToLong()
        // Rounds to whole milli-units. For example, -0.990 becomes "-990m", 1.0 becomes "1", 100.0
        // becomes "100" and 0.2 becomes "200m". Precision finer than 1e-3 is lost.
        return if (milli % 1000 == 0L) "${milli / 1000}" else "${milli}m"
    }

    fun cvScript(p: CvParams): String {
        // set_e comes before cell_on so the cell is switched on at beginV.
        val setupAndEquilibration = listOf(
            "e", "var c", "var p",
            "set_pgstat_chan 1",
            "set_pgstat_mode 0",
            "set_pgstat_chan 0",
            "set_pgstat_mode 2",
            "set_max_bandwidth ${milli(p.maxBandwidthHz)}",
            "set_range_minmax da ${milli(p.daMinV)} ${milli(p.daMaxV)}",
            // starting current range; falls back to currentRangeMax when currentRangeStart is blank
            "set_range ba ${p.currentRangeStart.ifBlank { p.currentRangeMax }}",
            "set_autoranging ba ${p.currentRangeMin} ${p.currentRangeMax}",
            "set_e ${milli(p.beginV)}",
            "cell_on",
        ).toMutableList()

        // Constant-potential equilibration at beginV, sampled every PRETREATMENT_INTERVAL_S.
        if (p.equilibrationS > 0) {
            setupAndEquilibration += listOf(
                "meas_loop_ca p c ${milli(p.beginV)} ${milli(PRETREATMENT_INTERVAL_S)} ${p.equilibrationS}",
                "pck_start", "pck_add p", "pck_add c", "pck_end",
                "endloop",
            )
        }

        // Optional scan count appended after the scan rate.
        val nscans = if (p.cycles > 1) " nscans(${p.cycles})" else ""

        // The equilibration loop, when present, runs before the CV loop. The final empty element
        // makes the script end with a newline after cell_off.
        return (setupAndEquilibration + listOf(
            "meas_loop_cv p c ${milli(p.beginV)} ${milli(p.vertex1V)} ${milli(p.vertex2V)} ${milli(p.stepV)} ${milli(p.scanRateVs)}${nscans}",
            "pck_start", "pck_add p", "pck_add c", "pck_end",
            "endloop",
            "on_finished:",
            "cell_off",
            "" // trailing newline
        )).joinToString("\n")
    }

    /**
     * Parse one `<prefix char>da...;ba...,...` data line into (potentialV, rawCurrentA), else null.
     */
    fun parseDataPackage(line: String): Pair<Double, Double>? {
        try {
            // Drops the leading package character. An empty line throws here and is caught below
            // as null.
            val stripped = line.substring(1)
            val parts = stripped.split(";")
            if (parts.size < 2) return null
            if (!parts[0].startsWith("da")) return null
            val v = decodeVar(parts[0])
            // Only the first comma-separated field of the current part is decoded. Anything after
            // it is ignored.
            val ba = parts[1].split(",")[0]
            if (!ba.startsWith("ba")) return null
            val i = decodeVar(ba)
            if (v == null || i == null) return null
            // Limits are compared in volts and amps, before any uA conversion.
            if (kotlin.math.abs(v) > MAX_PLAUSIBLE_POTENTIAL_V || kotlin.math.abs(i) > MAX_PLAUSIBLE_CURRENT_A) return null
            return Pair(v, i)
        } catch (e: Exception) {
            return null
        }
    }

    // Variable: 2-char type + 7 hex digits + SI prefix char
    // value = (hex - 0x8000000) * prefix_multiplier
    private fun decodeVar(s: String): Double? {
        if (s.length < 10) return null
        val hex = s.substring(2, 9)       // skip "da"/"ba" prefix
        val prefix = s[9]                  // prefix character
        val raw = hex.toLongOrNull(16) ?: return null
        // The 7 hex digits are offset by 0x8000000 so values below it are negative. For example,
        // "ba80003E8n" gives 134218728 - 134217728 = 1000, times 1e-9, which is 1e-6 A.
        val offset = raw - 134217728L      // 0x8000000 = 134217728
        // An unknown prefix character is read as a multiplier of 1.0 rather than rejecting the
        // value.
        val mult = SI_PREFIX[prefix] ?: 1.0
        return offset.toDouble() * mult
    }

    private fun medianSmooth3(values: List<Double>): List<Double> {
        // Endpoints reuse their own value, so the median at each end is always the original value.
        if (values.size < 3) return values
        return List(values.size) { i ->
            val left = values[if (i == 0) 0 else i - 1]
            val center = values[i]
            val right = values[if (i == values.size - 1) values.size - 1 else i + 1]
            listOf(left, center, right).sorted()[1]
        }
    }

    /** Raw peak current of one sweep in uA, or 0 when no peak is found. */
    fun peakCurrentUa(sweep: Sweep): Double = peakInfo(sweep)?.rawCurrentUa ?: 0.0

    /**
     * Peak of one sweep: the median-smoothed local maximum with the largest height above
     * its valleys, moved to the largest raw current nearby. Returns null when none is found.
     */
    fun peakInfo(sweep: Sweep): PeakInfo? {
        val n = sweep.size
        // With at least 7 points the candidate range 2..n-3 is non-empty and deltas has at least
        // one entry.
        if (n < 7) return null
        val potentials = sweep.potentials.subList(0, n)
        val currents = sweep.currents.subList(0, n)
        val smoothed = medianSmooth3(currents)
        val vertexMin = potentials.minOrNull() ?: return null
        val vertexMax = potentials.maxOrNull() ?: return null
        // The median step ignores uneven steps near the vertices. With a 10 mV step, 30 mV next to
        // each vertex is skipped.
        val deltas = (1 until n).map { j -> kotlin.math.abs(potentials[j] - potentials[j - 1]) }.sorted()
        val medianStep = deltas[deltas.size / 2]
        val vertexExclusion = medianStep * VERTEX_EXCLUSION_STEPS

        var bestIndex = -1
        var bestHeight = 0.0
        // Starting at 2 and ending at n-3 keeps the ±2 neighbourhood check in bounds.
        for (i in 2..(n - 3)) {
            if (potentials[i] <= vertexMin + vertexExclusion || potentials[i] >= vertexMax - vertexExclusion) {
                continue
            }
            val peakCurrent = smoothed[i]
            if (peakCurrent <= 0.0) {
                continue
            }
            // Only a strictly larger neighbour rejects a candidate, so every point of a flat top
            // can qualify.
            if ((i - 2..i + 2).any { neighbour -> smoothed[neighbour] > peakCurrent }) {
                continue
            }
            val (leftMin, rightMin) = valleys(smoothed, i)
            // Height is measured above the higher of the two valleys.
            val height = smoothed[i] - maxOf(smoothed[leftMin], smoothed[rightMin])
            // A strict comparison means the earliest candidate wins a tie and a zero height is
            // never picked.
            if (height > bestHeight) {
                bestHeight = height
                bestIndex = i
            }
        }
        if (bestIndex < 0) {
            return null
        }
        // The reported index is the largest raw current within ±2 points of the smoothed peak, so
        // it can differ from bestIndex.
        val windowStart = (bestIndex - PEAK_PLATEAU_HALF_WIDTH).coerceAtLeast(0)
        val windowEnd = (bestIndex + PEAK_PLATEAU_HALF_WIDTH).coerceAtMost(n - 1)
        var rawPeakIndex = bestIndex
        for (candidate in windowStart..windowEnd) {
            if (currents[candidate] > currents[rawPeakIndex]) {
                rawPeakIndex = candidate
            }
        }
        val (leftValley, rightValley) = valleys(smoothed, bestIndex)
        val leftPotential = potentials[leftValley]
        val rightPotential = potentials[rightValley]
        val leftBaseline = smoothed[leftValley]
        val rightBaseline = smoothed[rightValley]
        val span = rightPotential - leftPotential
        // Both valleys can share a potential when the sweep doubles back. In that case the higher
        // valley current is the baseline.
        val baseline = if (kotlin.math.abs(span) < 1e-12) {
            maxOf(leftBaseline, rightBaseline)
        } else {
            // Linear baseline between the two valleys, evaluated at the raw peak potential.
            leftBaseline + (rightBaseline - leftBaseline) *
                (potentials[rawPeakIndex] - leftPotential) / span
        }
        return PeakInfo(
            index = rawPeakIndex,
            potentialV = potentials[rawPeakIndex],
            rawCurrentUa = currents[rawPeakIndex] * 1e6,
            smoothedCurrentUa = smoothed[rawPeakIndex] * 1e6,
            heightUa = (currents[rawPeakIndex] - baseline) * 1e6,
        )
    }

    private fun valleys(values: List<Double>, peakIndex: Int): Pair<Int, Int> {
        val peakValue = values[peakIndex]
        var left = peakIndex
        // Walks outward while values stay at or below the peak, keeping the lowest index seen. If
        // nothing lower is found, the valley is the peak itself.
        for (i in peakIndex - 1 downTo 0) {
            if (!(values[i] <= peakValue)) {
                break
            }
            if (values[i] < values[left]) {
                left = i
            }
        }
        var right = peakIndex
        for (i in peakIndex + 1..values.lastIndex) {
            if (!(values[i] <= peakValue)) {
                break
            }
            if (values[i] < values[right]) {
                right = i
            }
        }
        return left to right
    }

    /**
     * Build a CV result from per-cycle peak currents: when there is more than one cycle the
     * first is discarded and the rest are averaged. Returns null when the averaged signal is
     * below MIN_SIGNAL_UA.
     */
    fun computeAggregateResult(cyclePeaksUa: List<Double>, peak: PeakInfo? = null): MeasurementResult? {
        if (cyclePeaksUa.isEmpty()) {
            return null
        }
        // A single cycle is used as is rather than being dropped.
        val steadyState = if (cyclePeaksUa.size > 1) cyclePeaksUa.drop(1) else cyclePeaksUa
        val peakUa = steadyState.average()
        if (peakUa < MIN_SIGNAL_UA) {
            return null
        }
        // For example, 1.0420434 uA gives 0.01 mg/kg, which is 10 ppb, so the level is SAFE.
        // 104.20434 uA gives 1000 ppb, so the level is HIGH.
        val residuePpb = residueLevelMgPerKg(peakUa) * PPB_PER_MG_PER_KG
        val riskLevel = when {
            residuePpb < 20.0 -> "SAFE"
            residuePpb < 100.0 -> "MODERATE"
            else -> "HIGH"
        }
        val confidence =
            if (steadyState.size < 2 || peakUa <= 0.0) {
                // A fixed score is used when there is no spread to measure.
                85
            } else {
                val centeredSquares = steadyState.map { value ->
                    val difference = value - peakUa; difference * difference
                }
                // Uses the population standard deviation. A relative spread of 0.1 gives 99 - 2 =
                // 97. A spread of 1 or more gives 70.
                val relativeStdDev = (sqrt(centeredSquares.average()) / peakUa).coerceIn(0.0, 1.0)
                (99 - (relativeStdDev * 29).toInt()).coerceIn(70, 99)
            }
        return MeasurementResult(
            rawValue = peakUa,
            concentration = residuePpb,
            riskLevel = riskLevel,
            confidence = confidence,
            cyclePeaksUa = cyclePeaksUa,
            peakHeightUa = peak?.heightUa ?: 0.0,
            peakPotentialV = peak?.potentialV ?: 0.0,
            peakIndex = peak?.index ?: -1,
        )
    }

    /** Limit of detection in mg/kg. */
    fun lodMgPerKg(): Double = 0.033

    /**
     * Residue level in mg/kg from the reference-standard calibration:
     * 104.20434 uA peak height at 1 mg/kg.
     */
    fun residueLevelMgPerKg(peakHeightSampleUa: Double): Double =
        (peakHeightSampleUa / PEAK_HEIGHT_STANDARD_UA) * REFERENCE_STANDARD_CONCENTRATION_PPM *
            UL_OF_STANDARD * (FINAL_VOLUME_SAMPLE_EXTRACT_ML / (UL_OF_SAMPLE_INJECTED * MASS_OF_SAMPLE_G))
}
