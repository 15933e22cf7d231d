// Lists the values the page was given in its query under the page's title.
new URLSearchParams(location.search).forEach(function (value, name) {
    var values = document.getElementById('values');
    values.insertAdjacentHTML('beforeend', '<dt></dt><dd></dd>');
    values.lastChild.previousSibling.textContent = name;
    values.lastChild.textContent = value;
});
