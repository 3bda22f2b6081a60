// Runs after each page load, wrapped in a function by MainActivity.injectJSFile.
$('#device-id').text(AppDevice.getUniqueAppIdentifier());
$('#app-version').text(AppDevice.getAppVersionShort());

AppDevice.startGeo();

// Global, since the activity calls it by name.
window.onAppGeo = function (latitude, longitude) {
    $('#geo-result').text(latitude + ', ' + longitude);
};

$('#geo-button').on('click', function () {
    AppDevice.geo('onAppGeo');
});
