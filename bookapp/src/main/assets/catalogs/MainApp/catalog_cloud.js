// SNS login: the login page sends the browser back to the app with a one-time code, which the cloud login takes.
function authorize(params, url, query, callback) {
    callback({ "code": query["code"] });
}
