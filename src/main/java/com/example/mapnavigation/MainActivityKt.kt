package com.example.mapnavigation

import android.location.Location
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.mapsforge.core.model.LatLong

// Accessor helpers for the main screen's observable state.
// Each getter reads a MutableState delegate and each setter writes one.
internal fun getProjectName(projectName: MutableState<String>) = projectName.value
/**
 * Visibility varies per pair. Private helpers can only be called from within this file, and
 * internal ones from anywhere in the module.
 */
internal fun setProjectName(projectName: MutableState<String>, value: String) { projectName.value = value }

internal fun getMapUri(mapUri: MutableState<Uri?>) = mapUri.value
/**
 * A null Uri is accepted and stored. Readers must treat null as "no map selected".
 */
internal fun setMapUri(mapUri: MutableState<Uri?>, value: Uri?) { mapUri.value = value }

internal fun getThemeUri(themeUri: MutableState<Uri?>) = themeUri.value
internal fun setThemeUri(themeUri: MutableState<Uri?>, value: Uri?) { themeUri.value = value }

internal fun getMapType(mapType: MutableState<MapType>) = mapType.value
internal fun setMapType(mapType: MutableState<MapType>, value: MapType) { mapType.value = value }

private fun getCurrentLocation(currentLocation: MutableState<Location?>) = currentLocation.value
/**
 * Location is a mutable Android object. Changing its fields after it is stored here is not a state
 * write, so readers are not notified. Store a new or copied Location to publish a change.
 */
internal fun setCurrentLocation(currentLocation: MutableState<Location?>, value: Location?) { currentLocation.value = value }

private fun getCenterOnGpsTrigger(centerOnGpsTrigger: MutableState<Int>) = centerOnGpsTrigger.value
/**
 * Only the stored Int matters to readers. This helper writes whatever it is given and does not
 * increment.
 */
private fun setCenterOnGpsTrigger(centerOnGpsTrigger: MutableState<Int>, value: Int) { centerOnGpsTrigger.value = value }

internal fun getIsRecording(isRecording: MutableState<Boolean>) = isRecording.value
private fun setIsRecording(isRecording: MutableState<Boolean>, value: Boolean) { isRecording.value = value }

internal fun getPreviousTrack(previousTrack: MutableState<List<Location>?>) = previousTrack.value
/**
 * Null and an empty list are distinct values here. Both are stored as given, and readers must
 * handle each case.
 */
internal fun setPreviousTrack(previousTrack: MutableState<List<Location>?>, value: List<Location>?) { previousTrack.value = value }

/**
 * The type is non-null, so "no points" can only be an empty list, never null.
 */
internal fun getRecordingTrack(recordingTrack: MutableState<List<Location>>) = recordingTrack.value
/**
 * The list is swapped as a whole. Adding to or removing from the list held here changes nothing
 * that observers see, because only a write to value counts as a state change. To append a point,
 * build a new list and pass it in.
 */
internal fun setRecordingTrack(recordingTrack: MutableState<List<Location>>, value: List<Location>) { recordingTrack.value = value }

internal fun getPoiList(poiList: MutableState<List<PoiPoint>>) = poiList.value
internal fun setPoiList(poiList: MutableState<List<PoiPoint>>, value: List<PoiPoint>) { poiList.value = value }

internal fun getRecordingInterval(recordingInterval: MutableState<Float>) = recordingInterval.value
/**
 * No range check. Zero, negative or NaN values are stored unchanged, so callers must validate
 * before writing.
 */
internal fun setRecordingInterval(recordingInterval: MutableState<Float>, value: Float) { recordingInterval.value = value }

private fun getLastKnownBearing(lastKnownBearing: MutableState<Float>) = lastKnownBearing.value
internal fun setLastKnownBearing(lastKnownBearing: MutableState<Float>, value: Float) { lastKnownBearing.value = value }

private fun getPhoneBearing(phoneBearing: MutableState<Float>) = phoneBearing.value
internal fun setPhoneBearing(phoneBearing: MutableState<Float>, value: Float) { phoneBearing.value = value }

private fun getDestination(destination: MutableState<PoiPoint?>) = destination.value
private fun setDestination(destination: MutableState<PoiPoint?>, value: PoiPoint?) { destination.value = value }

/**
 * This project EPSG value is nullable, unlike dxfEpsg, which always holds a String. Null is stored
 * as is.
 */
internal fun getEpsgCode(epsgCode: MutableState<String?>) = epsgCode.value
internal fun setEpsgCode(epsgCode: MutableState<String?>, value: String?) { epsgCode.value = value }

internal fun getMapOffsetX(mapOffsetX: MutableState<Float>) = mapOffsetX.value
/**
 * Offsets are stored raw with no clamping. NaN or infinite values pass straight through to every
 * reader.
 */
internal fun setMapOffsetX(mapOffsetX: MutableState<Float>, value: Float) { mapOffsetX.value = value }

internal fun getMapOffsetY(mapOffsetY: MutableState<Float>) = mapOffsetY.value
internal fun setMapOffsetY(mapOffsetY: MutableState<Float>, value: Float) { mapOffsetY.value = value }

internal fun getAltitudeOffset(altitudeOffset: MutableState<Float>) = altitudeOffset.value
internal fun setAltitudeOffset(altitudeOffset: MutableState<Float>, value: Float) { altitudeOffset.value = value }

private fun getIsExploring(isExploring: MutableState<Boolean>) = isExploring.value
private fun setIsExploring(isExploring: MutableState<Boolean>, value: Boolean) { isExploring.value = value }

private fun getExploreLocation(exploreLocation: MutableState<org.mapsforge.core.model.LatLong?>) = exploreLocation.value
private fun setExploreLocation(exploreLocation: MutableState<org.mapsforge.core.model.LatLong?>, value: org.mapsforge.core.model.LatLong?) { exploreLocation.value = value }

private fun getSelectedPoi(selectedPoi: MutableState<PoiPoint?>) = selectedPoi.value
private fun setSelectedPoi(selectedPoi: MutableState<PoiPoint?>, value: PoiPoint?) { selectedPoi.value = value }

private fun getShowPoiDetailDialog(showPoiDetailDialog: MutableState<Boolean>) = showPoiDetailDialog.value
private fun setShowPoiDetailDialog(showPoiDetailDialog: MutableState<Boolean>, value: Boolean) { showPoiDetailDialog.value = value }

private fun getShowExitDialog(showExitDialog: MutableState<Boolean>) = showExitDialog.value
private fun setShowExitDialog(showExitDialog: MutableState<Boolean>, value: Boolean) { showExitDialog.value = value }

private fun getShowSaveDialog(showSaveDialog: MutableState<Boolean>) = showSaveDialog.value
private fun setShowSaveDialog(showSaveDialog: MutableState<Boolean>, value: Boolean) { showSaveDialog.value = value }

private fun getShowStopRecordingDialog(showStopRecordingDialog: MutableState<Boolean>) = showStopRecordingDialog.value
private fun setShowStopRecordingDialog(showStopRecordingDialog: MutableState<Boolean>, value: Boolean) { showStopRecordingDialog.value = value }

private fun getShowAddPoiDialog(showAddPoiDialog: MutableState<Boolean>) = showAddPoiDialog.value
private fun setShowAddPoiDialog(showAddPoiDialog: MutableState<Boolean>, value: Boolean) { showAddPoiDialog.value = value }

private fun getShowSettingsDialog(showSettingsDialog: MutableState<Boolean>) = showSettingsDialog.value
/**
 * The setter is internal while the getter stays private, so other files can open or close this
 * dialog but not query it here.
 */
internal fun setShowSettingsDialog(showSettingsDialog: MutableState<Boolean>, value: Boolean) { showSettingsDialog.value = value }

private fun getShowAboutDialog(showAboutDialog: MutableState<Boolean>) = showAboutDialog.value
private fun setShowAboutDialog(showAboutDialog: MutableState<Boolean>, value: Boolean) { showAboutDialog.value = value }

private fun getShowDeleteOptionsDialog(showDeleteOptionsDialog: MutableState<Boolean>) = showDeleteOptionsDialog.value
private fun setShowDeleteOptionsDialog(showDeleteOptionsDialog: MutableState<Boolean>, value: Boolean) { showDeleteOptionsDialog.value = value }

private fun getShowConfirmDeleteTrackDialog(showConfirmDeleteTrackDialog: MutableState<Boolean>) = showConfirmDeleteTrackDialog.value
private fun setShowConfirmDeleteTrackDialog(showConfirmDeleteTrackDialog: MutableState<Boolean>, value: Boolean) { showConfirmDeleteTrackDialog.value = value }

private fun getShowConfirmDeletePoisDialog(showConfirmDeletePoisDialog: MutableState<Boolean>) = showConfirmDeletePoisDialog.value
private fun setShowConfirmDeletePoisDialog(showConfirmDeletePoisDialog: MutableState<Boolean>, value: Boolean) { showConfirmDeletePoisDialog.value = value }

private fun getShowConfirmDeleteAllDialog(showConfirmDeleteAllDialog: MutableState<Boolean>) = showConfirmDeleteAllDialog.value
private fun setShowConfirmDeleteAllDialog(showConfirmDeleteAllDialog: MutableState<Boolean>, value: Boolean) { showConfirmDeleteAllDialog.value = value }

/**
 * The matching setter is further down the file. Both read and write the same state, which holds
 * null when no location is pending.
 */
private fun getPoiLocationToAdd(poiLocationToAdd: MutableState<Location?>) = poiLocationToAdd.value

internal fun getShowMenu(showMenu: MutableState<Boolean>) = showMenu.value
private fun setShowMenu(showMenu: MutableState<Boolean>, value: Boolean) { showMenu.value = value }

private fun getShowAltitudeProfileDialog(showAltitudeProfileDialog: MutableState<Boolean>) = showAltitudeProfileDialog.value
private fun setShowAltitudeProfileDialog(showAltitudeProfileDialog: MutableState<Boolean>, value: Boolean) { showAltitudeProfileDialog.value = value }

private fun getShowPoiSelectionDialog(showPoiSelectionDialog: MutableState<Boolean>) = showPoiSelectionDialog.value
private fun setShowPoiSelectionDialog(showPoiSelectionDialog: MutableState<Boolean>, value: Boolean) { showPoiSelectionDialog.value = value }

private fun getShowSavePoiFormatDialog(showSavePoiFormatDialog: MutableState<Boolean>) = showSavePoiFormatDialog.value
private fun setShowSavePoiFormatDialog(showSavePoiFormatDialog: MutableState<Boolean>, value: Boolean) { showSavePoiFormatDialog.value = value }

private fun getShowNtripDataDialog(showNtripDataDialog: MutableState<Boolean>) = showNtripDataDialog.value
private fun setShowNtripDataDialog(showNtripDataDialog: MutableState<Boolean>, value: Boolean) { showNtripDataDialog.value = value }

private fun getShowOpenFileActionsDialog(showOpenFileActionsDialog: MutableState<Boolean>) = showOpenFileActionsDialog.value
private fun setShowOpenFileActionsDialog(showOpenFileActionsDialog: MutableState<Boolean>, value: Boolean) { showOpenFileActionsDialog.value = value }

private fun getShowMapTypeDialog(showMapTypeDialog: MutableState<Boolean>) = showMapTypeDialog.value
private fun setShowMapTypeDialog(showMapTypeDialog: MutableState<Boolean>, value: Boolean) { showMapTypeDialog.value = value }

internal fun getReferenceLines(referenceLines: MutableState<List<StyledPolyline>>) = referenceLines.value
internal fun setReferenceLines(referenceLines: MutableState<List<StyledPolyline>>, value: List<StyledPolyline>) { referenceLines.value = value }

internal fun getReferencePolygons(referencePolygons: MutableState<List<StyledPolygon>>) = referencePolygons.value
internal fun setReferencePolygons(referencePolygons: MutableState<List<StyledPolygon>>, value: List<StyledPolygon>) { referencePolygons.value = value }

internal fun getDxfLines(dxfLines: MutableState<List<List<LatLong>>>) = dxfLines.value
/**
 * Each inner list is one line of LatLong points. Replacing an inner list in place has the same
 * problem as the outer one: pass a fresh outer list so the change is observed.
 */
internal fun setDxfLines(dxfLines: MutableState<List<List<LatLong>>>, value: List<List<LatLong>>) { dxfLines.value = value }

/**
 * Same layout as the DXF lines: one inner list of LatLong points per polygon.
 */
internal fun getDxfPolygons(dxfPolygons: MutableState<List<List<LatLong>>>) = dxfPolygons.value
internal fun setDxfPolygons(dxfPolygons: MutableState<List<List<LatLong>>>, value: List<List<LatLong>>) { dxfPolygons.value = value }

internal fun getIsCalibrationEnabled(isCalibrationEnabled: MutableState<Boolean>) = isCalibrationEnabled.value
internal fun setIsCalibrationEnabled(isCalibrationEnabled: MutableState<Boolean>, value: Boolean) { isCalibrationEnabled.value = value }

/**
 * Stored independently of isCalibrationEnabled. Turning calibration off does not reset these
 * offsets.
 */
internal fun getCalOffsetX(calOffsetX: MutableState<Float>) = calOffsetX.value
internal fun setCalOffsetX(calOffsetX: MutableState<Float>, value: Float) { calOffsetX.value = value }

internal fun getCalOffsetY(calOffsetY: MutableState<Float>) = calOffsetY.value
internal fun setCalOffsetY(calOffsetY: MutableState<Float>, value: Float) { calOffsetY.value = value }

/**
 * Paired with getPoiLocationToAdd above. Passing null clears the pending location.
 */
private fun setPoiLocationToAdd(poiLocationToAdd: MutableState<Location?>, value: Location?) { poiLocationToAdd.value = value }

private fun getShowCalibrationPoiDialog(showCalibrationPoiDialog: MutableState<Boolean>) = showCalibrationPoiDialog.value
private fun setShowCalibrationPoiDialog(showCalibrationPoiDialog: MutableState<Boolean>, value: Boolean) { showCalibrationPoiDialog.value = value }

private fun getShowDxfSettingsDialog(showDxfSettingsDialog: MutableState<Boolean>) = showDxfSettingsDialog.value
private fun setShowDxfSettingsDialog(showDxfSettingsDialog: MutableState<Boolean>, value: Boolean) { showDxfSettingsDialog.value = value }

/**
 * The read is internal but the write is private, so code outside this file can read the DXF EPSG
 * value but cannot change it through these helpers.
 */
internal fun getDxfEpsg(dxfEpsg: MutableState<String>) = dxfEpsg.value
private fun setDxfEpsg(dxfEpsg: MutableState<String>, value: String) { dxfEpsg.value = value }

internal fun getDxfTrackColor(dxfTrackColor: MutableState<Int>) = dxfTrackColor.value
private fun setDxfTrackColor(dxfTrackColor: MutableState<Int>, value: Int) { dxfTrackColor.value = value }
