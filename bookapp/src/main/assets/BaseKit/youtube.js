// The page side of BKYouTubeView: plays the video file named by its id, events go back as video://<event> URLs.
var video = document.getElementById("video");
function send(event) { window.location.href = "video://" + event; }
function initialize(videoID, quality, options) {
    video.controls = !(options && options.controls === "0");
    video.oncanplay = function() { send("ready"); };
    video.onplaying = function() { send("playing"); };
    video.onpause = function() { send("paused"); };
    video.onended = function() { send("finished"); };
    video.onerror = function() { send("notavailable"); };
    loadVideo(videoID);
}
function loadVideo(videoID) { video.src = "http://127.0.0.1:18282/youtube/watch/" + encodeURIComponent(videoID); }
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
