// The page side of BKWebVideoView: events go back as video://<event> URLs.
var video = document.getElementById("video");
function send(event) { window.location.href = "video://" + event; }
function initialize(url, options) {
    video.controls = !(options && options.controls === "0");
    video.src = url;
    video.oncanplay = function() { send("ready"); };
    video.onplaying = function() { send("playing"); };
    video.onpause = function() { send("paused"); };
    video.onended = function() { send("finished"); };
    video.onerror = function() { send("notavailable"); };
    if (options && options.autoplay === "1") video.play();
}
function playVideo() { video.play(); }
function pauseVideo() { video.pause(); }
function stopVideo() { video.pause(); video.currentTime = 0; }
function seekTo(seconds) { video.currentTime = seconds; }
function getCurrentTime() { return video.currentTime; }
function getDuration() { return video.duration || 0; }
function getTitle() { return ""; }
function getAuthor() { return ""; }
function enterFullscreen() { send("beginfullscreen"); }
function exitFullscreen() { send("endfullscreen"); }
