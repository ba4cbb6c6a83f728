/**
 * Batch-submit script, served to report pages by BatchJavaScriptHandler.
 */
(function (global) {
    var FR = global.FR = global.FR || {};

    /**
     * Posts the rows to the batch-submit action at url and calls back with whether it succeeded.
     */
    FR.batchSubmit = function (url, rows, callback) {
        var xhr = new XMLHttpRequest();
        xhr.open("POST", url);
        xhr.setRequestHeader("Content-Type", "application/json");
        xhr.onload = function () {
            if (callback) {
                callback(xhr.status === 200, xhr.responseText);
            }
        };
        xhr.send(JSON.stringify(rows));
    };
})(this);
